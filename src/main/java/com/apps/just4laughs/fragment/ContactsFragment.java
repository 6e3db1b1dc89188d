/*
 * Lists the device contacts that ContactManager holds and passes taps to ContactActivity to place
 * a call. onCreateView shows whatever ContactManager already has. If that is empty it starts a
 * background read; otherwise it rereads only when AppSharedPrefs flags a refresh. The read runs on
 * AsyncTask's executor. refreshlist copies ContactManager's list on the calling thread and applies
 * it on the UI thread, so contactsList and the adapter change only there. The static instance lets
 * other classes reach the live fragment.
 */
package com.apps.just4laughs.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.ContactActivity;
import com.apps.just4laughs.helper.ContactManager;
import com.apps.just4laughs.models.Contacts;
import com.apps.just4laughs.models.MultipleContactInfo;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device contacts that have a number. Tapping one calls it, or first asks which of its numbers.
 * getInstance is the fragment whose view exists now, else null.
 */
public class ContactsFragment extends Fragment {

    private final String TAG = "ContactsFragment::";
    /**
     * Set in onCreateView and cleared in onDestroyView only if it still points at this fragment,
     * so an older fragment cannot unregister a newer one.
     */
    private static ContactsFragment instance;
    private final DebugLogManager logManager = DebugLogManager.getInstance();
    /**
     * The adapter's backing list; only showList changes it, replacing its whole content each time.
     */
    private final List<Contacts> contactsList = new ArrayList<>();
    private ContactsAdapter adapter;
    private TextView uiTv_empty;

    public static ContactsFragment getInstance() {
        return instance;
    }

    public ContactsFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);
        instance = this;
        uiTv_empty = view.findViewById(R.id.fragment_contactsTv_empty);
        RecyclerView uiRv_list = view.findViewById(R.id.fragment_contactsRv_list);
        uiRv_list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ContactsAdapter();
        uiRv_list.setAdapter(adapter);
        // The cache is copied, so later changes to ContactManager's list reach the adapter only
        // when showList runs again.
        showList(new ArrayList<>(ContactManager.getInstance().getAllContact()));
        // ContactActivity finds no fragment when it first starts, so the first read starts here.
        if (contactsList.isEmpty()) {
            // ContactActivity.getInstance() must be non-null here, since its progress is shown
            // before the read starts.
            ContactActivity.getInstance().showProgressbarifnotvisible();
            loadContactsList();
        } else {
            // With contacts already cached, a read happens only when the refresh flag is set.
            checkContactsRefresh();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // A newer fragment may have registered itself already, so only this fragment's own entry
        // is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroyView();
    }

    /**
     * Reads the contacts off the main thread. ContactManager dismisses the progress and refreshes
     * the list when it read some; otherwise both happen here.
     */
    public void loadContactsList() {
        logManager.logsForDebugging(TAG, "loadContactsList()");
        AsyncTask.execute(() -> {
            ArrayList<Contacts> list = ContactManager.getInstance().readContacts();
            // Only a null or empty result is handled here. The progress is dismissed if
            // ContactActivity still exists, and the list is redrawn from ContactManager's cache.
            if (list == null || list.isEmpty()) {
                if (ContactActivity.getInstance() != null) {
                    ContactActivity.getInstance().dismiss();
                }
                refreshlist();
            }
        });
    }

    public void checkContactsRefresh() {
        // Does nothing unless the stored flag is set; this method does not clear the flag.
        if (AppSharedPrefs.getInstance().getIsContactRefreshRequired()) {
            logManager.logsForDebugging(TAG, "checkContactsRefresh(): refresh required");
            loadContactsList();
        }
    }

    /**
     * May be called from the reading thread: the list is copied there and shown on the UI thread.
     */
    public void refreshlist() {
        final List<Contacts> snapshot = new ArrayList<>(ContactManager.getInstance().getAllContact());
        Activity activity = getActivity();
        // A fragment that is no longer attached has no activity, so the update is dropped instead
        // of posted.
        if (activity != null) {
            activity.runOnUiThread(() -> showList(snapshot));
        }
    }

    private void showList(List<Contacts> list) {
        logManager.logsForDebugging(TAG, "showList()::" + list.size());
        contactsList.clear();
        contactsList.addAll(list);
        adapter.notifyDataSetChanged();
        // The empty text shows only when there is no contact to list.
        uiTv_empty.setVisibility(contactsList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onContactClick(Contacts contact) {
        List<MultipleContactInfo> numbers = contact.getList();
        // A contact with no numbers does nothing on tap. One number calls at once. Several open a
        // chooser listing type and number, and the picked index maps back into the same list.
        if (numbers.size() == 1) {
            ContactActivity.getInstance().checkAndInitiateCall(numbers.get(0).getNumber(), contact.getName());
        } else if (numbers.size() > 1) {
            String[] items = new String[numbers.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = numbers.get(i).getNumberType() + ": " + numbers.get(i).getNumber();
            }
            // requireContext throws if the fragment has already left its activity.
            new AlertDialog.Builder(requireContext())
                    .setTitle(contact.getName())
                    .setItems(items, (dialog, which) ->
                            ContactActivity.getInstance().checkAndInitiateCall(numbers.get(which).getNumber(), contact.getName()))
                    .show();
        }
    }

    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_contact_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Contacts contact = contactsList.get(position);
            holder.uiTv_name.setText(contact.getName());
            StringBuilder numbers = new StringBuilder();
            // Every number of the contact is shown, one per line as type: number, with no newline
            // before the first.
            for (MultipleContactInfo info : contact.getList()) {
                if (numbers.length() > 0) {
                    numbers.append('\n');
                }
                numbers.append(info.getNumberType()).append(": ").append(info.getNumber());
            }
            holder.uiTv_numbers.setText(numbers);
            // The listener captures this row's contact, so rebinding a recycled view replaces it
            // with the new row's contact.
            holder.itemView.setOnClickListener(v -> onContactClick(contact));
        }

        @Override
        public int getItemCount() {
            return contactsList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView uiTv_name, uiTv_numbers;

            ViewHolder(View itemView) {
                super(itemView);
                uiTv_name = itemView.findViewById(R.id.recycler_contactTv_name);
                uiTv_numbers = itemView.findViewById(R.id.recycler_contactTv_numbers);
            }
        }
    }
}

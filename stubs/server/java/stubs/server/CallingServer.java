// Stand-in for the calling (SIP) server: JAIN-SIP on 127.0.0.1 UDP, signalling only, minutes charged to the CallLedger.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.*;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import gov.nist.javax.sip.ServerTransactionExt;
import stubs.sip.SipUserAgent;

public class CallingServer implements SipListener {
    private final CallLedger ledger;
    private int port;
    private SipStack stack;
    private SipProvider provider;
    private MessageFactory mf;
    private HeaderFactory hf;
    private ContactHeader contact;
    private final Map<String, String> identities = new ConcurrentHashMap<>();
    private final Map<String, String> callers = new ConcurrentHashMap<>();
    private final Map<String, Long> answered = new ConcurrentHashMap<>();

    public CallingServer(CallLedger ledger, int port) {
        this.ledger = ledger;
        this.port = port;
    }

    public void start() throws Exception {
        stack = SipUserAgent.createStack("calling-server");
        SipFactory f = SipFactory.getInstance();
        mf = f.createMessageFactory();
        hf = f.createHeaderFactory();
        ListeningPoint lp = SipUserAgent.listen(stack, "127.0.0.1", port);
        port = lp.getPort();
        SipURI me = f.createAddressFactory().createSipURI(null, "127.0.0.1");
        me.setPort(port);
        contact = hf.createContactHeader(f.createAddressFactory().createAddress(me));
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        stack.start();
    }

    public int getPort() { return port; }

    public void stop() {
        if (stack != null) stack.stop();
    }

    @Override
    public synchronized void processRequest(RequestEvent ev) {
        Request r = ev.getRequest();
        String method = r.getMethod();
        if (method.equals(Request.ACK)) return;
        try {
            ServerTransaction st = ev.getServerTransaction() != null ? ev.getServerTransaction() : provider.getNewServerTransaction(r);
            String callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
            switch (method) {
                case Request.REGISTER:
                    identities.put(contactKey(r), fromUser(r));
                    Response ok = mf.createResponse(Response.OK, r);
                    ok.setHeader((ContactHeader) r.getHeader(ContactHeader.NAME));
                    st.sendResponse(ok);
                    break;
                case Request.INVITE:
                    if (((ToHeader) r.getHeader(ToHeader.NAME)).getTag() != null) {
                        st.sendResponse(answer(r, null));
                        break;
                    }
                    String user = ((SipURI) r.getRequestURI()).getUser();
                    String identity = identities.getOrDefault(contactKey(r), fromUser(r));
                    if (user == null || !ledger.isKnownDialPrefix(user)) {
                        st.sendResponse(response(Response.NOT_FOUND, "Not Found", r));
                    } else if (!ledger.hasMinutes(identity)) {
                        st.sendResponse(response(Response.PAYMENT_REQUIRED, "Payment Required", r));
                    } else {
                        String tag = UUID.randomUUID().toString().substring(0, 8);
                        Response ringing = mf.createResponse(Response.RINGING, r);
                        ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(tag);
                        ringing.setHeader(contact);
                        st.sendResponse(ringing);
                        st.sendResponse(answer(r, tag));
                        callers.put(callId, identity);
                        answered.put(callId, System.currentTimeMillis());
                    }
                    break;
                case Request.BYE:
                    Long since = answered.remove(callId);
                    if (since != null) ledger.chargeSeconds(callers.remove(callId), (System.currentTimeMillis() - since + 999) / 1000);
                    st.sendResponse(mf.createResponse(Response.OK, r));
                    break;
                case Request.CANCEL:
                    st.sendResponse(mf.createResponse(Response.OK, r));
                    ServerTransaction inv = ((ServerTransactionExt) st).getCanceledInviteTransaction();
                    if (inv != null && inv.getState() == TransactionState.PROCEEDING)
                        inv.sendResponse(mf.createResponse(Response.REQUEST_TERMINATED, inv.getRequest()));
                    break;
                case Request.INFO:
                    st.sendResponse(mf.createResponse(Response.OK, r));
                    break;
                default:
                    st.sendResponse(response(Response.NOT_IMPLEMENTED, "Not Implemented", r));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A response with the RFC 3261 reason phrase (JAIN-SIP's defaults differ, e.g. "Not found"). */
    private Response response(int code, String phrase, Request r) throws Exception {
        Response res = mf.createResponse(code, r);
        res.setReasonPhrase(phrase);
        return res;
    }

    /** 200 echoing the offer's SDP, with sendonly/recvonly mirrored. */
    private Response answer(Request r, String tag) throws Exception {
        Response ok = mf.createResponse(Response.OK, r);
        if (tag != null) ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(tag);
        ok.setHeader(contact);
        String sdp = new String(r.getRawContent(), StandardCharsets.UTF_8);
        sdp = sdp.contains("a=sendonly") ? sdp.replace("a=sendonly", "a=recvonly") : sdp.replace("a=recvonly", "a=sendonly");
        ok.setContent(sdp, hf.createContentTypeHeader("application", "sdp"));
        return ok;
    }

    private static String fromUser(Request r) {
        return ((SipURI) ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().getURI()).getUser();
    }

    private static String contactKey(Request r) {
        ContactHeader c = (ContactHeader) r.getHeader(ContactHeader.NAME);
        if (c == null) return "";
        SipURI u = (SipURI) c.getAddress().getURI();
        return u.getHost() + ":" + u.getPort();
    }

    @Override public void processResponse(ResponseEvent ev) { }

    @Override public void processTimeout(TimeoutEvent ev) { }

    @Override public void processIOException(IOExceptionEvent ev) { }

    @Override public void processTransactionTerminated(TransactionTerminatedEvent ev) { }

    @Override public void processDialogTerminated(DialogTerminatedEvent ev) { }
}

// Stand-in for the linphone SIP engine: a SIP user agent on JAIN-SIP over UDP (signalling only, no media).
package stubs.sip;

import gov.nist.core.CommonLogger;
import gov.nist.core.StackLogger;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.*;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/** Every operation runs on the agent's own thread; events reach the listener from that or a JAIN-SIP thread. */
public class SipUserAgent implements SipListener {
    public enum Event { RINGING, CONNECTED, PAUSING, PAUSED, RESUMING, RESUMED, ERROR, ENDED, MESSAGE }

    public interface Listener { void onEvent(Event event, String text); }

    private interface Job { void run() throws Exception; }

    private static final AtomicInteger STACKS = new AtomicInteger();
    private static volatile SipUserAgent current;

    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sip-ua");
        t.setDaemon(true);
        return t;
    });
    private final Listener listener;
    private final SipProvider provider;
    private final AddressFactory af;
    private final HeaderFactory hf;
    private final MessageFactory mf;
    private final String ip;
    private final int port;
    private volatile String userAgent;
    private String identity = "anonymous";
    private String callId;
    private ClientTransaction invite;
    private Dialog dialog;
    private boolean connected, held, hangUp, cancelSent;

    /** A JAIN-SIP stack with a unique name, a quiet logger (log4j is not served) and one thread, so messages keep their order. */
    public static SipStack createStack(String name) throws Exception {
        CommonLogger.useLegacyLogger = true;
        CommonLogger.legacyLogger = new NoLog();
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", name + "-" + STACKS.incrementAndGet());
        p.setProperty("gov.nist.javax.sip.STACK_LOGGER", NoLog.class.getName());
        p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        SipFactory f = SipFactory.getInstance();
        f.setPathName("gov.nist");
        return f.createSipStack(p);
    }

    /** A UDP listening point; port 0 takes a free ephemeral port (JAIN-SIP itself refuses 0). */
    public static ListeningPoint listen(SipStack stack, String ip, int port) throws Exception {
        if (port == 0) try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(ip))) { port = s.getLocalPort(); }
        return stack.createListeningPoint(ip, port, "udp");
    }

    public static SipUserAgent getInstance() { return current; }

    /** Binds UDP on an ephemeral port of the local address that routes toward serverHost. */
    public SipUserAgent(String serverHost, Listener listener) throws Exception {
        this.listener = listener;
        ip = io.submit(() -> {
            try (DatagramSocket s = new DatagramSocket()) {
                s.connect(InetAddress.getByName(serverHost), 9);
                return s.getLocalAddress().getHostAddress();
            }
        }).get();
        SipStack stack = createStack("ua");
        SipFactory f = SipFactory.getInstance();
        af = f.createAddressFactory();
        hf = f.createHeaderFactory();
        mf = f.createMessageFactory();
        ListeningPoint lp = listen(stack, ip, 0);
        port = lp.getPort();
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        stack.start();
        current = this;
    }

    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }

    /** True while a call is connected and not on hold. */
    public synchronized boolean isActive() { return connected && !held; }

    /**
     * REGISTER is sent once with a one-hour Expires and its responses are dropped by
     * processResponse because their Call-ID never matches callId, so a 401 or 407 challenge goes
     * unanswered and the binding is never renewed. The linphone engine answers digest challenges
     * and re-registers before the binding expires.
     */
    public void register(String user, String host, int hostPort) {
        run(() -> {
            identity = user;
            SipURI registrar = af.createSipURI(null, host);
            registrar.setPort(hostPort);
            Request r = request(Request.REGISTER, registrar, user);
            r.addHeader(hf.createExpiresHeader(3600));
            provider.getNewClientTransaction(r).sendRequest();
        });
    }

    public void call(String sipUri) {
        io.execute(() -> {
            synchronized (this) {
                try {
                    SipURI uri = (SipURI) af.createURI(sipUri);
                    Request r = request(Request.INVITE, uri, uri.getUser());
                    r.setContent(sdp("sendrecv"), hf.createContentTypeHeader("application", "sdp"));
                    callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
                    connected = held = hangUp = cancelSent = false;
                    invite = provider.getNewClientTransaction(r);
                    dialog = invite.getDialog();
                    invite.sendRequest();
                } catch (Exception e) {
                    callId = null;
                    listener.onEvent(Event.ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
        });
    }

    /** BYE when connected, CANCEL while ringing (sent at the first provisional response if none came yet). */
    public void hangUp() {
        run(() -> {
            if (callId == null) return;
            if (connected) bye();
            else {
                hangUp = true;
                if (invite.getState() == TransactionState.PROCEEDING) cancel();
            }
        });
    }

    /** Re-INVITE with a=sendonly (hold) or a=sendrecv (resume). */
    public void hold(boolean pause) {
        synchronized (this) {
            if (!connected || held == pause) return;
            held = pause;
        }
        listener.onEvent(pause ? Event.PAUSING : Event.RESUMING, null);
        run(() -> {
            Request r = inDialog(Request.INVITE);
            r.setContent(sdp(pause ? "sendonly" : "sendrecv"), hf.createContentTypeHeader("application", "sdp"));
            dialog.sendRequest(provider.getNewClientTransaction(r));
        });
    }

    /** One INFO (application/dtmf-relay) per character. */
    public void dtmf(String digits) {
        run(() -> {
            if (!connected) return;
            for (char c : digits.toCharArray()) {
                Request r = inDialog(Request.INFO);
                r.setContent("Signal=" + c + "\r\nDuration=160\r\n", hf.createContentTypeHeader("application", "dtmf-relay"));
                dialog.sendRequest(provider.getNewClientTransaction(r));
            }
        });
    }

    private void run(Job job) {
        io.execute(() -> {
            try {
                synchronized (this) { job.run(); }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private Request request(String method, SipURI target, String toUser) throws Exception {
        SipURI from = af.createSipURI(identity, target.getHost());
        Request r = mf.createRequest(target, method, provider.getNewCallId(), hf.createCSeqHeader(1L, method),
                hf.createFromHeader(af.createAddress(from), UUID.randomUUID().toString().substring(0, 8)),
                hf.createToHeader(af.createAddress(af.createSipURI(toUser, target.getHost())), null),
                Collections.singletonList(hf.createViaHeader(ip, port, "udp", null)), hf.createMaxForwardsHeader(70));
        return headers(r);
    }

    private Request inDialog(String method) throws Exception {
        return headers(dialog.createRequest(method));
    }

    private Request headers(Request r) throws Exception {
        SipURI contact = af.createSipURI(identity, ip);
        contact.setPort(port);
        r.setHeader(hf.createContactHeader(af.createAddress(contact)));
        if (userAgent != null) r.setHeader(hf.createUserAgentHeader(Collections.singletonList(userAgent)));
        return r;
    }

    /**
     * The offer names a fixed audio port 9 and only payload type 0 (PCMU), and no RTP socket is
     * ever opened. The linphone engine instead negotiates a codec from the answer and streams the
     * call's audio.
     */
    private String sdp(String direction) {
        return "v=0\r\no=- 1 1 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio 9 RTP/AVP 0\r\na=" + direction + "\r\n";
    }

    private void bye() throws Exception {
        connected = false;
        dialog.sendRequest(provider.getNewClientTransaction(inDialog(Request.BYE)));
    }

    private void cancel() throws Exception {
        cancelSent = true;
        provider.getNewClientTransaction(invite.createCancel()).sendRequest();
    }

    private void end() {
        callId = null;
        connected = false;
        listener.onEvent(Event.ENDED, null);
    }

    @Override
    public synchronized void processResponse(ResponseEvent ev) {
        Response r = ev.getResponse();
        String method = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod();
        int code = r.getStatusCode();
        if (!((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId().equals(callId) || code < 180) return;
        try {
            if (method.equals(Request.BYE)) end();
            else if (!method.equals(Request.INVITE)) return;
            else if (code < 200) {
                if (hangUp && !cancelSent) cancel();
                else if (!connected) listener.onEvent(Event.RINGING, r.getReasonPhrase());
            } else if (code < 300) {
                dialog = ev.getDialog();
                dialog.sendAck(dialog.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                if (hangUp) bye();
                else if (!connected) { connected = true; listener.onEvent(Event.CONNECTED, null); }
                else listener.onEvent(held ? Event.PAUSED : Event.RESUMED, null);
            } else if (!connected) {
                callId = null;
                if (cancelSent) listener.onEvent(Event.ENDED, null);
                else listener.onEvent(Event.ERROR, code == 603 ? "Call declined" : code == 480 ? "Temporarily unavailable" : r.getReasonPhrase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processRequest(RequestEvent ev) {
        Request r = ev.getRequest();
        String method = r.getMethod();
        if (method.equals(Request.ACK)) return;
        try {
            ServerTransaction st = ev.getServerTransaction() != null ? ev.getServerTransaction() : provider.getNewServerTransaction(r);
            // Every request other than BYE and MESSAGE, an incoming INVITE included, is answered
            // 501 Not Implemented, so this agent can only place calls. The linphone engine rings
            // for incoming INVITEs and can answer them.
            boolean known = method.equals(Request.BYE) || method.equals(Request.MESSAGE);
            st.sendResponse(mf.createResponse(known ? Response.OK : Response.NOT_IMPLEMENTED, r));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (method.equals(Request.MESSAGE)) {
            byte[] body = r.getRawContent();
            listener.onEvent(Event.MESSAGE, body == null ? "" : new String(body, StandardCharsets.UTF_8));
        } else if (method.equals(Request.BYE)) {
            synchronized (this) {
                if (((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId().equals(callId)) end();
            }
        }
    }

    @Override
    public synchronized void processTimeout(TimeoutEvent ev) {
        if (ev.isServerTransaction()) return;
        Request r = ev.getClientTransaction().getRequest();
        if (!((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId().equals(callId)) return;
        if (r.getMethod().equals(Request.BYE)) end();
        else if (r.getMethod().equals(Request.INVITE) && !connected) {
            callId = null;
            listener.onEvent(Event.ERROR, "Request Timeout");
        }
    }

    @Override public void processIOException(IOExceptionEvent ev) { }

    @Override public void processTransactionTerminated(TransactionTerminatedEvent ev) { }

    @Override public void processDialogTerminated(DialogTerminatedEvent ev) { }

    /** Discards JAIN-SIP's own logging. */
    public static class NoLog implements StackLogger {
        @Override public void logStackTrace() { }
        @Override public void logStackTrace(int level) { }
        @Override public int getLineCount() { return 0; }
        @Override public void logException(Throwable t) { }
        @Override public void logDebug(String m) { }
        @Override public void logDebug(String m, Exception e) { }
        @Override public void logTrace(String m) { }
        @Override public void logFatalError(String m) { }
        @Override public void logError(String m) { }
        @Override public boolean isLoggingEnabled() { return false; }
        @Override public boolean isLoggingEnabled(int level) { return false; }
        @Override public void logError(String m, Exception e) { }
        @Override public void logWarning(String m) { }
        @Override public void logInfo(String m) { }
        @Override public void disableLogging() { }
        @Override public void enableLogging() { }
        @Override public void setBuildTimeStamp(String s) { }
        @Override public void setStackProperties(Properties p) { }
        @Override public String getLoggerName() { return "quiet"; }
    }
}

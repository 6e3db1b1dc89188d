// Stand-in: what the calling server stand-in asks of the backend stand-in's state, so that calls
// are checked against the short codes it hands out and counted against the balance checkBalance reads.
package stubs.server;

public interface CallLedger {

    /** True when the SIP user part starts with a dial prefix the backend handed out. */
    boolean isKnownDialPrefix(String userPart);

    /** True when the caller (a registered number or a guest's userId) has minutes left. */
    boolean hasMinutes(String identity);

    /** Counts a finished call's duration against the caller's balance (started minutes). */
    void chargeSeconds(String identity, long seconds);
}

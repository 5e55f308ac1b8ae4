package app.chat;

/**
 * Incoming action names are matched case-insensitively, so no two wire names may differ only by
 * case.
 */
public enum ChatAction {

    HELLO("hello"), LOAD_MSGS("loadMsgs"), RENEW_MEDIA("renewMedia"), SEND_MSG("sendMsg"), NOTIFY_MSG_STATUS("notifyMsgStatus"),
    GET_CHAT_INFO("getChatInfo"), DELETE("delete"), FORWARD("forward"), PUSH_ACK("pushAck"), RESET("reset"),
    LOGOUT("logout"), SEND_MSG_STATUS("sendMsgStatus"), NOTIFICATION("notification"), CALL_ANSWER("callAnswer"),
    CALL_CANCEL("callCancel"), WAKE_UP("wakeUp"), MATCH_POLL("matchPoll");

    public final String wireName;
    ChatAction(String wireName) {
        this.wireName = wireName;
    }

    @Override
    public String toString() { return this.wireName; }
}

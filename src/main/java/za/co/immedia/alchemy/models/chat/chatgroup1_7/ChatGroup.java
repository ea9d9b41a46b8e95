package za.co.immedia.alchemy.models.chat.chatgroup1_7;

/**
 * A chat group as stored in the preferences, with its count of unread messages.
 */
public class ChatGroup {

    private String id;
    private int unreadCount;

    public String getId() {
        return id;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}

/*
 * A named chat category that sorts by priority and then by name. Its display name is looked up
 * from string resources and falls back to defaultName.
 */
package app.chat.attachment;

import android.content.Context;

public class ChatCategory implements Comparable{
    public String resourceKey;
    public String defaultName;
    public String title;
    public int priority;
    public boolean custom = false;
    public boolean locked, visible, hidden;

    public ChatCategory() {}

    public ChatCategory(String resourceKey, String defaultName) {
        // A null defaultName becomes "" so that name comparisons have a string to use.
        this.defaultName = defaultName == null ? "" : defaultName;
        this.resourceKey = resourceKey;
        this.custom = false;
    }

    @Override
    public int compareTo(Object r) {
        ChatCategory another = (ChatCategory) r;

        // A higher priority sorts first, so priority 5 comes before 2. Equal priorities fall back
        // to defaultName order.
        if(this.priority > another.priority){
            return -1;
        }else if(priority < another.priority){
            return 1;
        }else{
            return defaultName.compareTo(another.defaultName);
        }
    }

    public String getDisplayName(Context context) {
        try {
            // The resource name is "cat_name_" plus resourceKey. A missing resource (id 0) or any
            // exception falls back to defaultName.
            int id = context.getResources().getIdentifier("cat_name_".concat(resourceKey), "string", context.getPackageName());
            return id == 0 ? defaultName : context.getString(id);
        } catch (Exception e) {
            return defaultName;
        }
    }
}

/*
 * Holds one list entry as a title plus an info string; the two-argument constructor stores its
 * address argument as info, and getInfo swaps a null info for an empty string before returning it.
 */
package fi.talritix.helpers;

/*
* Item class is the model class for the content
 */

public class Item {

    private String mTitle;
    private String mInfo;

    public Item(String title, String ipAddress) {
        this.mTitle = title;
        this.mInfo = ipAddress;
    }

    public Item() {
        this.mTitle = "";
        this.mInfo = "";
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getInfo() {
        if (mInfo == null) {
            mInfo = "";
        }
        return mInfo;
    }

    public void setInfo(String info) {
        this.mInfo = info;
    }

}

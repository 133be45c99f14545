/*
 * A plain data holder for one interest, with public fields for its id, category, title, subtitle,
 * picture URL and action list, all set together by the constructor. The field initializers are
 * always overwritten by the constructor, which stores whatever it is given, nulls included.
 */
package com.evvofen.android.internal.panel.interests;

import java.util.List;

public class IntersetObject{
    /**
     * IntersetList.removeInterestObjectById compares ids with equals on this field.
     */
    public String interestId ="";
    public String catagory = "";
    public String title = "";
    public String subTitle = "";
    public String picUrl = "";

    public List<InterestActionObject> actions = null;

    public IntersetObject(String interestId, String catagory, String title,
                          String subTitle, String picUrl, List<InterestActionObject> actions) {
        super();
        this.catagory = catagory;
        this.title = title;
        this.subTitle = subTitle;
        this.picUrl = picUrl;
        this.actions = actions;
        this.interestId = interestId;
    }
}

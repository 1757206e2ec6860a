/*
 * Pairs a category value with an ordered list of subcategory names that grows through
 * addSubCategory.
 */
package evremex.Android.WorkOrder.data.setup;

import java.util.ArrayList;

public class Category {
    private String mValue;
    private ArrayList<String> mSubCategories;

    public Category(String value) {
        mValue = value;
        mSubCategories = new ArrayList<>();
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public ArrayList<String> getSubCategories() {
        return mSubCategories;
    }

    public void setSubCategories(ArrayList<String> subCategories) {
        mSubCategories = subCategories;
    }

    /**
     * Appends to whichever list is current, so after setSubCategories it adds to the list that was
     * passed in.
     */
    public void addSubCategory(String subCategory) {
        mSubCategories.add(subCategory);
    }
}

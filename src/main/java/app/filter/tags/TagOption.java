/*
 * One tag option row: a pattern name, whether it is a match (selected) or an exclude, and whether
 * it comes from the user's overrides rather than the defaults. Equality and hashing cover all
 * three fields, so a user option and a default option with the same name differ.
 */
package app.filter.tags;

import app.util.ObjectUtils;

public class TagOption {

    public String name;
    public boolean user;
    public boolean selected;

    public TagOption(String name, boolean isSelected, boolean isUserOption) {
        this.name = name;
        this.selected = isSelected;
        this.user = isUserOption;
    }

    public String getName() {
        return name;
    }

    public boolean isUser() {
        return user;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }

        if (value != null && TagOption.class == value.getClass()) {
            TagOption option = (TagOption) value;
            return selected == option.selected && user == option.user && ObjectUtils.areEqual(name, option.name);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(name, selected, user);
    }

}

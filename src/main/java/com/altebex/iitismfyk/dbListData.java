package com.altebex.iitismfyk;

/**
 * One database entry: a name and its url. Public fields and a no-argument constructor, the shape
 * Firebase Database maps to and from a node. Equal when both fields are equal, which the lists'
 * removeData relies on.
 */
public class dbListData {
    public String name;
    public String url;

    public dbListData() {
    }

    public dbListData(String name, String url) {
        this.name = name;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof dbListData)) {
            return false;
        }
        dbListData other = (dbListData) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (url == null ? other.url == null : url.equals(other.url));
    }

    @Override
    public int hashCode() {
        return 31 * (name == null ? 0 : name.hashCode()) + (url == null ? 0 : url.hashCode());
    }
}

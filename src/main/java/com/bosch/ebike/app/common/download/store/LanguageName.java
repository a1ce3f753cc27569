/*
 * Gson-mapped pair of a language code and a name, with value equality over both fields.
 */
package com.bosch.ebike.app.common.download.store;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LanguageName {

    @SerializedName("lngCode")
    @Expose
    public String code;
    @SerializedName("tlName")
    @Expose
    public String name;

    /**
     * This no-argument constructor lets Gson create instances before it fills the fields.
     */
    public LanguageName() {
    }

    public LanguageName(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Both fields are compared null-safely, so two nulls count as equal. hashCode combines the
     * same two fields, so equal objects always have equal hashes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LanguageName that = (LanguageName) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return !(code != null ? !code.equals(that.code) : that.code != null);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (code != null ? code.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return code + " - " + name;
    }
}

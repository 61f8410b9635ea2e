/*
 * Maps the option strings "json" and "csv" to the two DataFormat constants and back, so they can
 * serve as an App Inventor option list.
 */
package in.quarirex.bigdb.helpers;

import com.google.appinventor.components.common.OptionList;

import java.util.HashMap;
import java.util.Map;

public enum DataFormat implements OptionList<String> {
    JSON("json"),
    CSV("csv");

    private String underlyingValue;

    DataFormat(String underlyingValue) {
        this.underlyingValue = underlyingValue;
    }

    @Override
    public String toUnderlyingValue() {
        return underlyingValue;
    }
    private static final Map<String, DataFormat> valuesByUnderlying;

    static{
        valuesByUnderlying = new HashMap<>();
        for(DataFormat format : values()) {
            valuesByUnderlying.put(format.toUnderlyingValue(), format);
        }
    }

    /**
     * The lookup map is filled once in the static block from values(). An unknown string such as
     * "xml" has no entry, so this returns null.
     */
    public static DataFormat fromUnderlyingValue(String underlyingValue){
        return valuesByUnderlying.get(underlyingValue);
    }
}

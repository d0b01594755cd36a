/*
 * Holds static, mutable collections of alert and message items that any code in the process can
 * read or change.
 */
package io.abit.alerter2.data;

import io.abit.alerter2.object.AlertDataItem;
import io.abit.alerter2.object.AlertMessageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertData {

    public static List<AlertDataItem> ITEMS = new ArrayList<>();

    /**
     * Keyed by String; nothing here keeps this map in step with ITEMS.
     */
    public static Map<String, AlertDataItem> ItemMap = new HashMap<>();

    public static Map<String, AlertMessageItem> MessageItemMap = new HashMap<>();
}

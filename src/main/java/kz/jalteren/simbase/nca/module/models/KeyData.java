/*
 * Holds one stored key's descriptive fields as strings. The fields are read from JSON that may use
 * either of two names per field, and toJSONObject writes them back under the first name only. The
 * subject is reduced to its CN value, while the issuer is kept whole.
 */
package kz.jalteren.simbase.nca.module.models;

import org.json.JSONObject;

public class KeyData {
    public String path;
    public String subjectdn;
    public String issuerdn;
    public String serial;
    public String usage;
    public String datefrom;
    public String dateto;

    public KeyData() {
    }

    /**
     * Parse failure throws JSONException; each field takes the first non-empty alternative and
     * otherwise becomes "".
     */
    public KeyData(String jsonString) {
        System.out.println("NCALayer RAW JSON: " + jsonString);

        JSONObject kiObj = new JSONObject(jsonString);

        path = getValue(kiObj, "path");

        // Example: {"subject":"C=KZ, CN=A B"} finds no "subjectdn", uses "subject", and stores "A
        // B".
        subjectdn = extractCN(getValue(kiObj, "subjectdn", "subject"));
        issuerdn = getValue(kiObj, "issuerdn", "issuer");
        serial = getValue(kiObj, "serial", "serialNumber");

        usage = getValue(kiObj, "usage", "keyUsage");

        datefrom = formatDate(getValue(kiObj, "datefrom", "notBefore"));
        dateto = formatDate(getValue(kiObj, "dateto", "notAfter"));
    }

    /**
     * Метод для проверки сразу нескольких ключей (например, "subject" или "subjectdn")
     */
    private String getValue(JSONObject obj, String... keys) {
        // Keys are tried in order, and an empty value or the text "null" in any case counts as
        // absent; {"subjectdn":"","subject":"X"} yields "X".
        for (String key : keys) {
            if (obj.has(key)) {
                String val = obj.optString(key);
                // optString turns non-string values such as numbers into their text form.
                if (val != null && !val.isEmpty() && !"null".equalsIgnoreCase(val)) {
                    return val;
                }
            }
        }
        return "";
    }

    /**
     * Извлекает CN из строки DN (например, "CN=Иванов Иван,..." -> "Иванов Иван").
     * Если не получилось, возвращает исходную строку.
     */
    public static String extractCN(String dn) {
        if (dn == null || dn.isEmpty()) return "";

        try {
            // Ищем часть, которая начинается с "CN="
            String[] parts = dn.split(",");
            // Splits on every comma and trims each part; the prefix check is case-sensitive, so
            // "cn=A" is not matched and the whole DN is returned.
            for (String part : parts) {
                part = part.trim();
                if (part.startsWith("CN=")) {
                    return part.substring(3); // Убираем "CN="
                }
            }
            return dn; // Если CN не найдено, возвращаем как есть
        } catch (Exception e) {
            e.printStackTrace();
            return dn;
        }
    }

    /**
     * Возвращает дату без изменений; пустую строку, если даты нет.
     */
    private String formatDate(String date) {
        if (date == null || date.isEmpty()) return "";

        return date;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    public JSONObject toJSONObject() {
        // org.json drops a key whose put value is null, so a KeyData from the empty constructor
        // serializes as {}.
        JSONObject object = new JSONObject();
        object.put("path"      , this.path);
        object.put("subjectdn" , this.subjectdn);
        object.put("issuerdn"  , this.issuerdn);
        object.put("serial"    , this.serial);
        object.put("usage"     , this.usage);
        object.put("datefrom"  , this.datefrom);
        object.put("dateto"    , this.dateto);

        return object;
    }
}

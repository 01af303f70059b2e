/*
 * Gson fills these fields from same-named keys of a reply's result object; a key absent from the
 * JSON leaves its field null.
 */
package fi.talritix.helpers;

/*
* For JSON GSON
* */
public class Result {
    public String accessip;
    public String applicationversion;
    public String devicename;
    public String devicetype;
    public String gateway;
    public String ipaddress;
    public String macaddress;
    public String netmask;
    public String serialnumber;
    public String supplier;
    public String swversion;
}

/*
 * Normalizes a phone number to digits and splits it into a state code, an operator prefix and the
 * rest, taking the national number to be the last nine digits.
 */
package dserver;

public class Phone {
    
    private String phone;
    private String[] prefixes;
    
    public Phone(String phone) {
        this.phone = formatPhone(phone);
        prefixes = null;
    }
    
    public Phone(String phone, String[] prefixes) {
        this.phone = formatPhone( phone);
        this.prefixes = prefixes;
    }
    
    /**
     * E.g. "+420 600 12 34 56" and "00420600123456" both give "420600123456", and a bare
     * nine-digit number gets Setup.COUNTRY_CODE in front.
     */
    public static String formatPhone(String phone) {
        phone = phone.replaceAll("[^0-9]", "");
        if (phone.length() > 2) {
            if ((phone.charAt(0) == '0') && (phone.charAt(1) == '0'))
                phone = phone.substring(2);
            if (phone.length() == 9)
                phone = Setup.COUNTRY_CODE + phone;
        }
        return phone;
    }
    
    public String getPhone() {
        return phone;
    }
    
    public String getPhonePart() {
        
        // Returns the last nine digits minus the operator prefix; e.g. prefix "600" leaves
        // "123456".
        return phone.substring(phone.length() - 9 + getPrefix().length());
    }
    
    public String getPhoneZero() {
        return "00" + getPhone();
    }
    
    public String getPrefix() {
        String state = getStateCode();
        String result = "";
        
        if (state.equals(""))
            state = Setup.COUNTRY_CODE;
        
        if (prefixes == null) {
            // Without a prefix list, the prefix is the digits between the state code and the last
            // six; e.g. "420600123456" gives "600".
            return phone.substring(state.length(), phone.length()-6);
        } else {
            for (int i = 0; i < prefixes.length; i++) {
                if (phone.startsWith(prefixes[i], state.length())) {
                    result = prefixes[i];
                    break;
                }
            }
        }
        return result;
    }
    
    public String getStateCode() {
        String result = "";
        try {
            // The state code is everything before the last nine digits. A shorter number logs the
            // exception and yields "", which getPrefix replaces with COUNTRY_CODE.
            result = phone.substring(0, phone.length()-9);
        } catch (IndexOutOfBoundsException e) {
            Logger.addLog(e);
        } catch (NullPointerException e) {
            Logger.addLog(e);
        }
        return result;
    }
    
    public void setPhone(String phone){
        this.phone = formatPhone(phone);
    }
}

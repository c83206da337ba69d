package dserver;

/**
 * Splits a message into parts that fit the gate's maximum length, each prefixed with "n/total:".
 */
class MsgDivide {
    
    private String[] pieces;

    public MsgDivide(String msg, String script) {
        // Without a known gate the limit is 100000 characters.
        int maxdelka = 100000;
        int delka = msg.length();
        AbstractGate gate = Gates.getItem(script);
        if (gate != null) {
            maxdelka = gate.getMaxMsgLength();
        }
        /* Pro zprávu není nutné rozdělení */
        if (delka <= maxdelka) {
            pieces = new String[1];
            pieces[0] = msg;
            return;
        }
        int delkaOznaceni = 4;
        // Prefix room is 4 characters ("1/3:"), or 6 when more than 9 parts are expected. Example:
        // 350 characters with max 160 gives 156 text per part and 3 parts.
        if (delka > 9 * (maxdelka - delkaOznaceni)) { // dvoumístné číslování dílů
            delkaOznaceni = 6;
        }
        int delkaTextu = maxdelka - delkaOznaceni;

        int zprav = delka / delkaTextu; // celkový počet zpráv
        if ((delka % delkaTextu)!=0) zprav++;
        pieces = new String[zprav]; // nastavení velikosti pole

        int pozice = 0;
        int poc = 0;
        String text;
        while (pozice < delka) {
            /* pokud zbývá méně než (kanál-znak) zbývajících znaků,
            * tak pouze zbylé znaky ze zprávy zabalíme
            */
            if ( (pozice + delkaTextu) > msg.length()) text = msg.substring(pozice);
            // jinak zabalíme (kanál-znak) znaků
            else text = msg.substring(pozice,pozice + delkaTextu);
            // The index uses poc before the increment and the label after it, so slots start at 0
            // and labels at 1.
            pieces[poc++] = "" + poc + "/" + zprav + ":" + text;
            pozice += delkaTextu;
        }
    }

    public String[] getMsgs() {
        return pieces;
    }

    public boolean isDivided() {
        return pieces.length > 1;
    }
}

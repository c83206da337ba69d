package dserver;

/**
 * Standalone test that sends one plain (non-MIME) message through SmtpProtocol.
 */
public class SMTPClient {


    /**
     * Main method whose usage is -
     * java SMTPClient
     *
     */
    public static void main(String[] args) {
        try {

            String mailHost = "mail.example";

            //create an instance of the SMTP client and interact with the server
            SmtpProtocol protocol = new SmtpProtocol();

        	String from = "support@mail.example";
        	String to = "user@mail.example";
        	String subject = "testingMail";
        	String message = "testing message";
            //send mail in non mime format
            System.out.println("Sending non mime mail...");
            // Called in order connect, meet, sendMessage, disconnect. Any exception only prints
            // its stack trace.
            protocol.connect(mailHost);
            protocol.meet(mailHost);
            protocol.sendMessage(from, to, subject, message);
            protocol.disconnect();
            System.out.println("Non Mime Mail sent!");

        } // end of try block
        catch (Exception e) {
            e.printStackTrace();
        }
    } // end of main method

}

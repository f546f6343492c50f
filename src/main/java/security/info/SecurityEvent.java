/*
 * Event for one APDU exchange, handed to APDUEvent together with its source, its service, the
 * exchange counter, and the current command and response.
 */
package security.info;

import java.io.Serializable;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

/**
 * An APDU event that carries the current command and response.
 */
public class SecurityEvent extends APDUEvent {

    public SecurityEvent(Object source, Serializable service, int cntApdu,
            CommandAPDU previousCommand, ResponseAPDU previousResponse,
            CommandAPDU currentCommand, ResponseAPDU currentResponse) {
        super(source, service, cntApdu, currentCommand, currentResponse);
    }
}

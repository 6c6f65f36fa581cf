package com.galdelor.micro_pallet.model;

import java.util.List;

/**
 * The body posted to the events server: the sending gateway and its events.
 */
public class PSCDataMessage {
    private String senderId;
    private List<PSCDataEvent> events;

    public PSCDataMessage(String senderId, List<PSCDataEvent> events) {
        this.senderId = senderId;
        this.events = events;
    }
}

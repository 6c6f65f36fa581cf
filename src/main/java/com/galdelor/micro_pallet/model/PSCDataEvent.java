/*
 * Holds one event for a receiver: its receiver and device IDs, a list of sensor readings, a
 * location, and a timestamp string. The constructor stamps the event with the local time and the
 * UTC offset when the object is built. Every field also has a plain getter and setter.
 */
package com.galdelor.micro_pallet.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PSCDataEvent {
    private String receiverId;
    private String eventTimestamp;
    private String deviceId;
    private List<PSCSensorData> data;
    private PSCLocation location;

    public PSCDataEvent(String receiverId, String deviceId, List<PSCSensorData> data, PSCLocation location) {
        // Formats local wall-clock time to the second. The offset is formatted separately because
        // pattern "Z" gives "+HHmm" with no colon.
        SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        SimpleDateFormat stz = new SimpleDateFormat("Z", Locale.ENGLISH);
        // turn "+HHmm" into "+HH:mm"
        String timeZone = new StringBuilder(stz.format(new Date())).insert(3, ":").toString();
        // The result looks like "yyyy-MM-ddTHH:mm:ss+01:00", built from two separate Date reads.
        eventTimestamp = stf.format(new Date()) + timeZone;
        this.receiverId = receiverId;
        this.deviceId = deviceId;
        // Keeps the caller's list reference, so later changes to that list show up in this event.
        this.data = data;
        this.location = location;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(String eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public List<PSCSensorData> getData() {
        return data;
    }

    public void setData(List<PSCSensorData> data) {
        this.data = data;
    }

    public PSCLocation getLocation() {
        return location;
    }

    public void setLocation(PSCLocation location) {
        this.location = location;
    }
}

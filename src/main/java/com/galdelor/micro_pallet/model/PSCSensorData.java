package com.galdelor.micro_pallet.model;

import java.math.BigDecimal;

/**
 * One named reading of an event, e.g. "temperature" 21.5.
 */
public class PSCSensorData {
    private String name;
    private BigDecimal value;

    public PSCSensorData(String name, BigDecimal value) {
        this.name = name;
        this.value = value;
    }
}

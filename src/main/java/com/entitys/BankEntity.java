package com.entitys;

import java.io.Serializable;

/**
 * A bank the payment service accepts (label shown, value sent as bank_id).
 * The list is passed to the bind screen as the "data" extra.
 */
public class BankEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String value;

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

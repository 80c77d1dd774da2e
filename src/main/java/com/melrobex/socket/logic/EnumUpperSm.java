/*
 * States of UpperStateMach's send loop, each carrying a private integer code with no accessor.
 */
package com.melrobex.socket.logic;

public enum   EnumUpperSm {
    state_error(-1),
    state_unknow(0),
    state_stand_by(1),
    state_progress_send(2),
    state_send_finish(3),
    state_finish(4);
    private int value;
    EnumUpperSm(int value){
        this.value = value;
    }
}

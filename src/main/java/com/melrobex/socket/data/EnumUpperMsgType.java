/*
 * Kinds of status message sent upward, each held as one byte; lookup by byte returns msg_unknow
 * when no constant matches.
 */
package com.melrobex.socket.data;

public enum EnumUpperMsgType {

	msg_unknow(0),
	msg_progress(1),
	msg_finish(2),
	msg_error(-1);
	byte value;
	EnumUpperMsgType(int value){this.value = (byte)value;}
	public byte getValue(){
		return value;
	}
	public static EnumUpperMsgType getUpperMsgTypeByValue(byte value){
		for(EnumUpperMsgType element :values()){
			if(element.value==value) return element;
		}
		return msg_unknow;
	}    
}

/*
 * Billing stand-in: MicroEmulator's Connector opens this class for "sms://" URLs. The paid SMS is
 * the game's billing, so this answers unpaid: send fails unless a test's own call sets paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Every open returns this same object, every message made is an empty text message, and send
 * throws IOException unless paid is true; nothing is ever transmitted.
 */
public class Connection implements ClosedConnection, MessageConnection {
	/** Set only by a test; nothing in the game or the build sets it. */
	public static boolean paid;

	public javax.microedition.io.Connection open(String name) {
		return this;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			// Address and text are dropped here, unlike a JSR 120 TextMessage, which keeps them
			// for getAddress and getPayloadText.
			public void setAddress(String address) {
			}

			public void setPayloadText(String text) {
			}
		};
	}

	public void send(Message message) throws IOException {
		if (!paid) {
			throw new IOException("unpaid");
		}
	}

	public void close() {
	}
}

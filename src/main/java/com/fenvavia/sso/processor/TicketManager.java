package com.fenvavia.sso.processor;

import com.fenvavia.sso.bean.UserTicket;

public class TicketManager {
	// Stub implementation: no ticket is ever resolved.
	public UserTicket getTicket(String ticket, String hash, String systemCode) {
		// Always null, so callers must handle a missing ticket.
		return null;
	}
}

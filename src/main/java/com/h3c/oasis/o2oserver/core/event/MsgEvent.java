package com.h3c.oasis.o2oserver.core.event;

import java.io.Serializable;

public class MsgEvent implements Serializable {

	private static final long serialVersionUID = 5391166655744807529L;
	
	/**before phase*/
	public static final int PHASE_BEFORE = 1;
	/**after phase*/
	public static final int PHASE_AFTER = 2;

	/**event code*/
	private int code;

	/**event phase,before or after*/
	private int phase;
	
	/**event data*/
	private Object data;

	/**
	 * Package-private so events are only built by MsgEventsSupport, which sets phase to
	 * PHASE_BEFORE or PHASE_AFTER.
	 */
	MsgEvent(int code,int phase,Object data) {
		this.code = code;
		this.phase = phase;
		this.data = data;
	}

	/**
	 * get event code
	 * @return
	 */
	public int getCode() {
		return code;
	}

	/**
	 * get event phase
	 * @return
	 */
	public int getPhase() {
		return phase;
	}
	
	/**
	 * get event data
	 * @return
	 */
	public Object getData(){
		return data;
	}
	
}

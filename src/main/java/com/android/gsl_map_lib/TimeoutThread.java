/*
 * Counts down a timeout on its own thread in steps and, unless terminated first, calls the map's
 * _requestsTimeOut once the count drops to zero or below. Each step is a percentage of the
 * timeout, 40 by default. terminateThread sets the flag and interrupts the sleep, so run exits
 * without calling the map.
 */
package com.android.gsl_map_lib;

import android.util.Log;

public class TimeoutThread extends Thread {
	protected int _timeOutCount=0;
	protected int _timeOutStep=0;
	protected Map _map=null;
	protected boolean _terminated = false;
	protected int _waitPercentage = 40;
	
	public TimeoutThread(Map map, int timeOut){
		super();
		setName("LoadLayerTimeOutThread_"+this.getId());
		_map=map;
		_timeOutCount=timeOut;
		_timeOutStep=(int)Math.round(timeOut * getWaitPercentage());
		
		_terminated = false;
	}
	
	private double getWaitPercentage() {
		return ((double)_waitPercentage) / 100;
	}
	
	public void clearThread(){
		_map=null;
		
		try {
			this.finalize();
		} catch (Throwable e) {
			Log.e("[TimeoutThread]", "Error on clear Thread");
			e.printStackTrace();
		}
	}

	public boolean isTerminated() {
		return _terminated;
	}
	
	@Override
	public void run(){
		if(_map!=null){
			try {
				// With a timeout of 1000 and 40 percent, the step is 400; three sleeps take the
				// count to -200, so the callback fires after 1200 ms rather than 1000.
				while(_timeOutCount>0 && !_terminated) {
					Thread.sleep(_timeOutStep);
					_timeOutCount-=_timeOutStep;
				}
				if(!_terminated) _map._requestsTimeOut();
			} catch (InterruptedException e) {
			}
		}
		clearThread();
	}
	
	public void setWaitPercentage(int percentage) {
		if ((percentage > 0) && (percentage <= 100)) {
			_waitPercentage = percentage;
			_timeOutStep = (int)Math.round(_timeOutCount * getWaitPercentage());
		} else {
			Log.e("[TimeoutThread]", "Wrong percentage value: " + percentage);
		}
	}
	
	public void terminateThread() {
		_terminated = true;
		this.interrupt();
	}
}

// Stand-in for Google Play services gcm.OneoffTask (not served): a task run once within its execution window.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {

	final long iWindowStartSec;
	final long iWindowEndSec;

	OneoffTask(Builder aBuilder) {
		super(aBuilder.iServiceName, aBuilder.iTag, aBuilder.iRequiredNetwork, aBuilder.iRequiresCharging, aBuilder.iUpdateCurrent, aBuilder.iExtras);
		if (aBuilder.iWindowStartSec < 0 || aBuilder.iWindowEndSec < aBuilder.iWindowStartSec) {
			throw new IllegalArgumentException("Bad execution window " + aBuilder.iWindowStartSec + ".." + aBuilder.iWindowEndSec);
		}
		iWindowStartSec = aBuilder.iWindowStartSec;
		iWindowEndSec = aBuilder.iWindowEndSec;
	}

	public static class Builder {
		private String iServiceName;
		private String iTag;
		private long iWindowStartSec = -1;
		private long iWindowEndSec = -1;
		private int iRequiredNetwork = NETWORK_STATE_CONNECTED;
		private boolean iRequiresCharging;
		private boolean iUpdateCurrent;
		private Bundle iExtras;

		public Builder setService(Class<? extends GcmTaskService> aService) {
			iServiceName = aService.getName();
			return this;
		}

		public Builder setTag(String aTag) {
			iTag = aTag;
			return this;
		}

		public Builder setExecutionWindow(long aStartSec, long aEndSec) {
			iWindowStartSec = aStartSec;
			iWindowEndSec = aEndSec;
			return this;
		}

		/**
		 * Any value other than NETWORK_STATE_CONNECTED sets no network condition in this stub, so
		 * Play services' NETWORK_STATE_UNMETERED acts like NETWORK_STATE_ANY.
		 */
		public Builder setRequiredNetwork(int aRequiredNetwork) {
			iRequiredNetwork = aRequiredNetwork;
			return this;
		}

		public Builder setRequiresCharging(boolean aRequiresCharging) {
			iRequiresCharging = aRequiresCharging;
			return this;
		}

		public Builder setExtras(Bundle aExtras) {
			iExtras = aExtras;
			return this;
		}

		public Builder setUpdateCurrent(boolean aUpdateCurrent) {
			iUpdateCurrent = aUpdateCurrent;
			return this;
		}

		public OneoffTask build() {
			return new OneoffTask(this);
		}
	}
}

package com.sonyericsson.twitter;

import com.sonyericsson.homescreen.Homescreen;

/** Created once on the newer Java platforms (UI.newPlatform); the homescreen needs nothing more from it here. */
public class IndirectionHS {

	public IndirectionHS(Homescreen homescreen) {
	}
}

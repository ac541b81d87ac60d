/*
 * A dancer-card profile subtype built only through the parent's no-argument constructor.
 */
package com.calranor.dance.JustDance.data;

public class MSVPlayerFriend extends MSVDancerCardProfile {

	public MSVPlayerFriend(String name, String facebookId) {
		super();
	}

}

/*
 * A dancer card profile for a friend that holds only a Facebook profile built from the given id
 * and name.
 */
package com.calranor.mobilerio.data;

public class MSVPlayerFriend extends MSVDancerCardProfile {

    public MSVPlayerFriend(String name, String facebookId) {
        facebookProfile = new MSVFacebookProfile(facebookId, name);
    }

}

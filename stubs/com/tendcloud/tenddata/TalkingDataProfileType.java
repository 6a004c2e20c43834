// Stand-in for the TalkingData analytics SDK: the account types of a profile.
package com.tendcloud.tenddata;

public enum TalkingDataProfileType {
    ANONYMOUS, TYPE1, TYPE2, TYPE3, TYPE4, TYPE5, TYPE6, TYPE7
}

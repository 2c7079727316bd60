// Stand-in for the Cocos2d-x engine's music player: the game's sound is not part of this project.
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxMusic {
	public static void InitCocos2dxMusic(Context context) {
	}
}

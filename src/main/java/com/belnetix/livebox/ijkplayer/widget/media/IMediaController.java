/*
 * Contract for a control bar: show it, optionally with a timeout, hide it, query whether it is
 * showing, anchor it to a view and bind a player.
 */
package com.belnetix.livebox.ijkplayer.widget.media;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {
	void hide();

	boolean isShowing();

	void setAnchorView(View view);

	void setEnabled(boolean enabled);

	void setMediaPlayer(MediaController.MediaPlayerControl player);

	void show();

	void show(int timeout);

	void showOnce(View view);
}

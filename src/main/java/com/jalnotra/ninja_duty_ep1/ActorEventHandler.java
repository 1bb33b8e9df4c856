/*
 * Turns numbered animation frame events into sound and vibration through the shared NinjaGLView.
 * onEvent picks a branch by event code. Player codes cast the owner to NinjaPlayer and play at its
 * lastPosition, and some of them play only while it is on the ground. Codes 26 and above cast the
 * owner to GameObject and play at the world translation of its skeleton's selected bone. Vibration
 * runs only while view.vibrationEnabled is set, and a code with no case is ignored.
 */
package com.jalnotra.ninja_duty_ep1;

final class ActorEventHandler implements FrameEventListener {
	/**
	 * The view supplies every branch's soundPlayer, vibrator, vibration patterns, step toggle and
	 * scratch vector; it is set once in the constructor.
	 */
	final NinjaGLView view;

	ActorEventHandler(NinjaGLView view) {
		this.view = view;
	}

	@Override
	public final void onEvent(Object owner, int eventCode) {
		switch (eventCode) {
		case 1:
			// Codes 1 to 25 and 11, 12 and 17 expect a NinjaPlayer as owner; 26 and above expect a
			// GameObject, so a wrong type throws ClassCastException.
			NinjaPlayer player2 = (NinjaPlayer) owner;
			// Code 1 plays nothing while the player is airborne.
			if (player2.isOnGround()) {
				view.soundPlayer.playAt(1, player2.lastPosition);
			}
			break;
		case 2:
			NinjaPlayer player3 = (NinjaPlayer) owner;
			// Alternates between two sounds on successive events
			if (view.rightStepNext) {
				if (player3.isOnGround()) {
					view.soundPlayer.playAt(10, player3.lastPosition);
				}
				// The toggle flips whether or not the ground check let the sound play, so the
				// alternation follows events rather than audible steps.
				view.rightStepNext = !view.rightStepNext;
				break;
			}
			if (player3.isOnGround()) {
				view.soundPlayer.playAt(2, player3.lastPosition);
			}
			view.rightStepNext = !view.rightStepNext;
			break;
		case 3:
			NinjaPlayer player4 = (NinjaPlayer) owner;
			view.soundPlayer.playAt(3, player4.lastPosition);
			break;
		case 4:
			NinjaPlayer player5 = (NinjaPlayer) owner;
			// Both the sound and the vibration sit inside the ground check, so a hit taken in the
			// air gives neither.
			if (player5.isOnGround()) {
				view.soundPlayer.playAt(4, player5.lastPosition);
				if (view.vibrationEnabled) {
					view.vibrator.vibrate(view.vibrateHit, -1);
				}
			}
			break;
		case 5:
			NinjaPlayer player6 = (NinjaPlayer) owner;
			view.soundPlayer.playAt(5, player6.lastPosition);
			break;
		case 6:
			NinjaPlayer player7 = (NinjaPlayer) owner;
			view.soundPlayer.playAt(6, player7.lastPosition);
			break;
		case 7:
			NinjaPlayer player8 = (NinjaPlayer) owner;
			// Code 7 goes through view.playVoice instead of the sound player, so no sound id is
			// passed.
			view.playVoice(player8.lastPosition);
			break;
		case 8:
			NinjaPlayer player9 = (NinjaPlayer) owner;
			view.soundPlayer.playAt(8, player9.lastPosition);
			break;
		case 9:
			NinjaPlayer player10 = (NinjaPlayer) owner;
			view.soundPlayer.playAt(9, player10.lastPosition);
			break;
		// Codes 18 to 23 come in pairs that share a vibration: 18 and 19 use medium, 20 and 21 use
		// long, and 22 and 23 use vibratePattern. Only the even code of each pair scales the
		// playback rate by hitStrength.
		case 18:
			NinjaPlayer player11 = (NinjaPlayer) owner;
			if (view.vibrationEnabled) {
				view.vibrator.vibrate(view.vibrateMedium, -1);
			}
			// Rate falls as hitStrength grows: hitStrength 12.5 gives 50 / 25 = 2.0; hitStrength 0 gives an
			// infinite float.
			view.soundPlayer.playAtRate(18, player11.lastPosition, 50.0F / (player11.hitStrength * 2.0F));
			break;
		case 19:
			NinjaPlayer player12 = (NinjaPlayer) owner;
			if (view.vibrationEnabled) {
				view.vibrator.vibrate(view.vibrateMedium, -1);
			}
			view.soundPlayer.playAt(19, player12.lastPosition);
			break;
		case 20:
			NinjaPlayer player13 = (NinjaPlayer) owner;
			if (view.vibrationEnabled) {
				view.vibrator.vibrate(view.vibrateLong, -1);
			}
			// Uses a 1.5 factor: hitStrength 20 gives 50 / 30, about 1.67.
			view.soundPlayer.playAtRate(20, player13.lastPosition, 50.0F / (player13.hitStrength * 1.5F));
			break;
		case 21:
			NinjaPlayer player14 = (NinjaPlayer) owner;
			if (view.vibrationEnabled) {
				view.vibrator.vibrate(view.vibrateLong, -1);
			}
			view.soundPlayer.playAt(21, player14.lastPosition);
			break;
		case 22:
			NinjaPlayer player15 = (NinjaPlayer) owner;
			if (view.vibrationEnabled) {
				view.vibrator.vibrate(view.vibratePattern, -1);
			}
			// No factor here: hitStrength 25 gives 2.0.
			view.soundPlayer.playAtRate(22, player15.lastPosition, 50.0F / player15.hitStrength);
			break;
		case 23:
			NinjaPlayer player16 = (NinjaPlayer) owner;
			if (view.vibrationEnabled) {
				view.vibrator.vibrate(view.vibratePattern, -1);
			}
			view.soundPlayer.playAt(23, player16.lastPosition);
			break;
		case 24:
			NinjaPlayer player17 = (NinjaPlayer) owner;
			view.soundPlayer.playAt(24, player17.lastPosition);
			break;
		case 25:
			NinjaPlayer player18 = (NinjaPlayer) owner;
			view.soundPlayer.playAt(25, player18.lastPosition);
			break;
		// Volume is 0.3 for codes 26, 27, 32, 39 and 40 and 0.5 for codes 41 to 43. Codes 35, 37
		// and 38 use plain playAt.
		case 26:
			GameObject actor0 = (GameObject) owner;
			// getTranslation writes into view.tmpVector, which every GameObject branch shares, so
			// the position holds only until the next such event overwrites it.
			actor0.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAtVolume(26, view.tmpVector, 0.3F);
			break;
		case 27:
			GameObject actor1 = (GameObject) owner;
			actor1.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAtVolume(27, view.tmpVector, 0.3F);
			break;
		case 32:
			GameObject actor2 = (GameObject) owner;
			actor2.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAtVolume(32, view.tmpVector, 0.3F);
			break;
		case 35:
			GameObject actor3 = (GameObject) owner;
			actor3.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAt(35, view.tmpVector);
			break;
		case 37:
			GameObject actor4 = (GameObject) owner;
			actor4.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAt(37, view.tmpVector);
			break;
		case 38:
			GameObject actor5 = (GameObject) owner;
			actor5.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAt(38, view.tmpVector);
			break;
		case 39:
			GameObject actor6 = (GameObject) owner;
			actor6.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAtVolume(39, view.tmpVector, 0.3F);
			break;
		case 40:
			GameObject actor7 = (GameObject) owner;
			actor7.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAtVolume(40, view.tmpVector, 0.3F);
			break;
		case 41:
			GameObject actor8 = (GameObject) owner;
			actor8.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAtVolume(41, view.tmpVector, 0.5F);
			break;
		case 42:
			GameObject actor9 = (GameObject) owner;
			actor9.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAtVolume(42, view.tmpVector, 0.5F);
			break;
		case 43:
			GameObject actor10 = (GameObject) owner;
			actor10.stage.selectedBone.worldMatrix.getTranslation(view.tmpVector);
			view.soundPlayer.playAtVolume(43, view.tmpVector, 0.5F);
			break;
		// Cases 11, 12 and 17 come after the GameObject cases, but they are player events; the
		// order of cases does not affect which one matches.
		case 11:
			NinjaPlayer player19 = (NinjaPlayer) owner;
			view.soundPlayer.playAt(11, player19.lastPosition);
			break;
		case 12:
			NinjaPlayer player20 = (NinjaPlayer) owner;
			view.soundPlayer.playAt(12, player20.lastPosition);
			break;
		case 17:
			NinjaPlayer player21 = (NinjaPlayer) owner;
			view.soundPlayer.playAt(17, player21.lastPosition);
			break;
		}
	}
}

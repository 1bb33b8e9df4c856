package com.jalnotra.ninja_duty_ep1;

final class ActorEventHandler implements FrameEventListener {
	final NinjaGLView outer;

	ActorEventHandler(NinjaGLView outerClass) {
		outer = outerClass;
	}

	@Override
	public final void onEvent(Object args, int eventCode) {
		switch (eventCode) {
		case 1:
			// Codes 1 to 25 and 11, 12 and 17 expect a NinjaPlayer as args; 26 and above expect an
			// GameObject, so a wrong type throws ClassCastException.
			NinjaPlayer player2 = (NinjaPlayer) args;
			if (player2.isOnGround()) {
				outer.soundPlayer.play(1, player2.position);
			}
			break;
		case 2:
			NinjaPlayer player3 = (NinjaPlayer) args;
			// Alternates between two sounds on successive events
			if (outer.altMode) {
				if (player3.isOnGround()) {
					outer.soundPlayer.play(10, player3.position);
				}
				outer.altMode = !outer.altMode;
				break;
			}
			if (player3.isOnGround()) {
				outer.soundPlayer.play(2, player3.position);
			}
			break;
		case 3:
			NinjaPlayer player4 = (NinjaPlayer) args;
			outer.soundPlayer.play(3, player4.position);
			break;
		case 4:
			NinjaPlayer player5 = (NinjaPlayer) args;
			if (player5.isOnGround()) {
				outer.soundPlayer.play(4, player5.position);
				if (outer.vibrationEnabled) {
					outer.vibrator.vibrate(outer.vibrateHit, -1);
				}
			}
			break;
		case 5:
			NinjaPlayer player6 = (NinjaPlayer) args;
			outer.soundPlayer.play(5, player6.position);
			break;
		case 6:
			NinjaPlayer player7 = (NinjaPlayer) args;
			outer.soundPlayer.play(6, player7.position);
			break;
		case 7:
			NinjaPlayer player8 = (NinjaPlayer) args;
			// Code 7 plays no sound here; the position is handed to the view's own handler.
			outer.playVoice(player8.position);
			break;
		case 8:
			NinjaPlayer player9 = (NinjaPlayer) args;
			outer.soundPlayer.play(8, player9.position);
			break;
		case 9:
			NinjaPlayer player10 = (NinjaPlayer) args;
			outer.soundPlayer.play(9, player10.position);
			break;
		case 18:
			NinjaPlayer player11 = (NinjaPlayer) args;
			// Vibration runs only when enabled, with -1 meaning the pattern does not repeat.
			if (outer.vibrationEnabled) {
				outer.vibrator.vibrate(outer.vibrateMedium, -1);
			}
			// Rate falls as driftX grows: driftX 12.5 gives 50 / 25 = 2.0; driftX 0 gives an
			// infinite float.
			outer.soundPlayer.play(18, player11.position, 50.0F / (player11.driftX * 2.0F));
			break;
		case 19:
			NinjaPlayer player12 = (NinjaPlayer) args;
			if (outer.vibrationEnabled) {
				outer.vibrator.vibrate(outer.vibrateMedium, -1);
			}
			outer.soundPlayer.play(19, player12.position);
			break;
		case 20:
			NinjaPlayer player13 = (NinjaPlayer) args;
			if (outer.vibrationEnabled) {
				outer.vibrator.vibrate(outer.vibrateLong, -1);
			}
			// Uses a 1.5 factor: driftX 20 gives 50 / 30, about 1.67.
			outer.soundPlayer.play(20, player13.position, 50.0F / (player13.driftX * 1.5F));
			break;
		case 21:
			NinjaPlayer player14 = (NinjaPlayer) args;
			if (outer.vibrationEnabled) {
				outer.vibrator.vibrate(outer.vibrateLong, -1);
			}
			outer.soundPlayer.play(21, player14.position);
			break;
		case 22:
			NinjaPlayer player15 = (NinjaPlayer) args;
			if (outer.vibrationEnabled) {
				outer.vibrator.vibrate(outer.vibratePattern, -1);
			}
			// No factor here: driftX 25 gives 2.0.
			outer.soundPlayer.play(22, player15.position, 50.0F / player15.driftX);
			break;
		case 23:
			NinjaPlayer player16 = (NinjaPlayer) args;
			if (outer.vibrationEnabled) {
				outer.vibrator.vibrate(outer.vibratePattern, -1);
			}
			outer.soundPlayer.play(23, player16.position);
			break;
		case 24:
			NinjaPlayer player17 = (NinjaPlayer) args;
			outer.soundPlayer.play(24, player17.position);
			break;
		case 25:
			NinjaPlayer player18 = (NinjaPlayer) args;
			outer.soundPlayer.play(25, player18.position);
			break;
		case 26:
			GameObject actor0 = (GameObject) args;
			// Shared scratch vector, so the position is valid only until the next event overwrites
			// it.
			actor0.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(26, outer.scratchVector, 0.3F);
			break;
		case 27:
			GameObject actor1 = (GameObject) args;
			actor1.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(27, outer.scratchVector, 0.3F);
			break;
		case 32:
			GameObject actor2 = (GameObject) args;
			actor2.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(32, outer.scratchVector, 0.3F);
			break;
		case 35:
			GameObject actor3 = (GameObject) args;
			actor3.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.play(35, outer.scratchVector);
			break;
		case 37:
			GameObject actor4 = (GameObject) args;
			actor4.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.play(37, outer.scratchVector);
			break;
		case 38:
			GameObject actor5 = (GameObject) args;
			actor5.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.play(38, outer.scratchVector);
			break;
		case 39:
			GameObject actor6 = (GameObject) args;
			actor6.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(39, outer.scratchVector, 0.3F);
			break;
		case 40:
			GameObject actor7 = (GameObject) args;
			actor7.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(40, outer.scratchVector, 0.3F);
			break;
		case 41:
			GameObject actor8 = (GameObject) args;
			actor8.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(41, outer.scratchVector, 0.5F);
			break;
		case 42:
			GameObject actor9 = (GameObject) args;
			actor9.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(42, outer.scratchVector, 0.5F);
			break;
		case 43:
			GameObject actor10 = (GameObject) args;
			actor10.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(43, outer.scratchVector, 0.5F);
			break;
		case 11:
			NinjaPlayer player19 = (NinjaPlayer) args;
			outer.soundPlayer.play(11, player19.position);
			break;
		case 12:
			NinjaPlayer player20 = (NinjaPlayer) args;
			outer.soundPlayer.play(12, player20.position);
			break;
		case 17:
			NinjaPlayer player21 = (NinjaPlayer) args;
			outer.soundPlayer.play(17, player21.position);
			break;
		}
	}
}

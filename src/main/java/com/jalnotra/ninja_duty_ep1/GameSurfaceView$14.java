package com.jalnotra.ninja_duty_ep1;

final class GameSurfaceView$14 implements FrameEventListener {
	final GameSurfaceView outer;

	GameSurfaceView$14(GameSurfaceView outerClass) {
		outer = outerClass;
	}

	@Override
	public final void onEvent(Object args, int eventCode) {
		switch (eventCode) {
		case 1:
			// Codes 1 to 25 and 11, 12 and 17 expect a NinjaPlayer as args; 26 and above expect an
			// Actor3, so a wrong type throws ClassCastException.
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
			GameSurfaceView.handlePlayerEvent(outer, player8.position);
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
			Actor3 actor0 = (Actor3) args;
			// Shared scratch vector, so the position is valid only until the next event overwrites
			// it.
			actor0.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(26, outer.scratchVector, 0.3F);
			break;
		case 27:
			Actor3 actor1 = (Actor3) args;
			actor1.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(27, outer.scratchVector, 0.3F);
			break;
		case 32:
			Actor3 actor2 = (Actor3) args;
			actor2.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(32, outer.scratchVector, 0.3F);
			break;
		case 35:
			Actor3 actor3 = (Actor3) args;
			actor3.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.play(35, outer.scratchVector);
			break;
		case 37:
			Actor3 actor4 = (Actor3) args;
			actor4.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.play(37, outer.scratchVector);
			break;
		case 38:
			Actor3 actor5 = (Actor3) args;
			actor5.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.play(38, outer.scratchVector);
			break;
		case 39:
			Actor3 actor6 = (Actor3) args;
			actor6.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(39, outer.scratchVector, 0.3F);
			break;
		case 40:
			Actor3 actor7 = (Actor3) args;
			actor7.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(40, outer.scratchVector, 0.3F);
			break;
		case 41:
			Actor3 actor8 = (Actor3) args;
			actor8.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(41, outer.scratchVector, 0.5F);
			break;
		case 42:
			Actor3 actor9 = (Actor3) args;
			actor9.stage.root.worldMatrix.getTranslation(outer.scratchVector);
			outer.soundPlayer.playScaled(42, outer.scratchVector, 0.5F);
			break;
		case 43:
			Actor3 actor10 = (Actor3) args;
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

/*
 * Plays SoundPool clips by a game-side slot number (0–99), mapping each slot to a pool id in
 * soundIds. The positional variants fade volume with squared distance from the translation of the
 * listener matrix and stay silent beyond audibleRange (15). loadSound must fill a slot before it
 * is played, and setListener must be called before any positional play, because listener starts
 * null.
 */
package com.jalnotra.ninja_duty_ep1;

import android.content.Context;
import android.media.SoundPool;

final class SoundPlayer {
    private SoundPool soundPool;
    private Context context;
    private int[][] soundIds = new int[100][1];
    private Matrix4 listener = null;
    private float audibleRange = 10.0F;
    private Vec3 listenerPosition = new Vec3();

    SoundPlayer(Context _context) {
        soundPool = null;
        audibleRange = 15.0F;
        context = _context;
        // The first argument allows up to 16 streams to play at once.
        soundPool = new SoundPool(16, 3, 0);
    }

    /**
     * リスナーからの距離の二乗に応じて音量を減衰させて再生する
     */
    private void playAttenuated(int soundId, float px, float py, float pz, float maxGain, float maxDistance) {
        // Example with range 15: a source 7.5 away gives d² = 56.25 against 225, so attenuation =
        // 1 - 0.25 = 0.75 and volume = 0.75 × maxGain.
        listener.getTranslation(listenerPosition);
        float distanceSquared = listenerPosition.distanceSquared(px, py, pz);
        if (distanceSquared > maxDistance * maxDistance)
            return;
        float attenuation = 1.0F - distanceSquared / (maxDistance * maxDistance);
        float volume = maxGain * attenuation;
        // Attenuation is already at least 0 after the range check, so a negative volume can only
        // come from a negative maxGain.
        if (volume < 0.0F)
            volume = 0.0F;
        soundPool.play(soundIds[soundId][0], volume, volume, 1, 0, 1.0F);
    }

    public final int loadSound(int soundId, int resourceId) {
        // SoundPool keeps loading in the background after this returns, so a play issued right
        // away may be silent.
        int poolId = soundPool.load(context, resourceId, 1);
        soundIds[soundId][0] = poolId;
        return poolId;
    }

    /**
     * サウンド再生
     */
    public final void playSound(int soundId) {
        soundPool.play(soundIds[soundId][0], 0.8F, 0.8F, 1, 0, 1.0F);
    }

    public final void playAt(int soundId, Matrix4 m) {
        // Reads the source position from the matrix's translation elements 12–14.
        playAttenuated(soundId, m.values[12], m.values[13], m.values[14], 1.0F, audibleRange);
    }

    public final void playAt(int soundId, Vec3 p) {
        playAttenuated(soundId, p.x, p.y, p.z, 1.0F, audibleRange);
    }

    /**
     * Applies the same fade as playAttenuated with a peak gain of 1, but passes rate to SoundPool
     * as the playback speed.
     */
    public final void playAtRate(int soundId, Vec3 p, float rate) {
        float px = p.x;
        float py = p.y;
        float pz = p.z;
        float maxDistance = audibleRange;
        float maxGain = 1.0F;
        listener.getTranslation(listenerPosition);
        float distanceSquared = listenerPosition.distanceSquared(px, py, pz);
        if (distanceSquared > maxDistance * maxDistance)
            return;
        float attenuation = 1.0F - distanceSquared / (maxDistance * maxDistance);
        float volume = attenuation * maxGain;
        if (volume < 0.0F)
            volume = 0.0F;
        soundPool.play(soundIds[soundId][0], volume, volume, 1, 0, rate);
    }

    public final void setListener(Matrix4 _listener) {
        listener = _listener;
    }

    /**
     * Here volume is the peak gain at the listener's position, and it is scaled down with
     * distance.
     */
    public final void playAtVolume(int soundId, Vec3 p, float volume) {
        playAttenuated(soundId, p.x, p.y, p.z, volume, audibleRange);
    }

}

package com.pi.pipusher;

/**
 * Send speeds in bytes per second, filled by IPusher.getJudgeSendSpeed.
 */
public class NetQualityInfo {
    public long curSendSpeed;
    /**
     * The sum of all track bitrates divided by 8.
     */
    public long needSendSpeed;
}

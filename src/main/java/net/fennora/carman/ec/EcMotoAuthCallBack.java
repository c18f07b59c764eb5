package net.fennora.carman.ec;

/**
 * 摩托车机鉴权回调
 */
public interface EcMotoAuthCallBack {
}

/*
 * Stand-in for the game-SDK host's order, which can't be had here; the channel has no payment and
 * only takes it as a parameter.
 */
package com.netease.ntunisdk.base;

public class OrderInfo {
}

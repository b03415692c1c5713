package com.briratix.ball8game;

/**
 * Type of LaunchActivity's mPermissionHelper field, which nothing sets or calls; permission
 * requests go through com.briratix.PermissionsCheck.
 */
public class PermissionHelper {
}

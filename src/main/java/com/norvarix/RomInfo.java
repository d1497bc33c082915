/*
 * Empty class used as the info argument type of EmuCore.getRomInfo.
 */
package com.norvarix;

public class RomInfo {
}

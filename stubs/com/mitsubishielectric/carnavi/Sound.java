/*
 * Stand-in for the car navigation unit's sound API, which is a device and not to be had here. It
 * plays nothing: it prints the number of the sound it was asked for, one line to standard output.
 */
package com.mitsubishielectric.carnavi;

public class Sound {
  public static void play(int i) {
    System.out.println("Sound " + i);
  }
}

/*
 * Keeps fixed printer frames as public byte arrays, then gives letter names to the ones used in
 * request and reply roles. Each letter constant is the same array object as the numbered constant
 * it is set from, so either name can be used and reference comparison between them holds. Every
 * frame starts with the same two bytes and ends with the same two bytes. COMMAND_9D is ten bytes
 * long, while every other frame is eight.
 */
package c.h.a.a.command;

public class PrinterCommands {
  public  static final byte[] COMMAND_C1 = {(byte) 0x55, (byte) 0x55, (byte) 0xc1, 0x01, 0x01, (byte) 0xc1, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_C2 = {(byte) 0x55, (byte) 0x55, (byte) 0xc2, 0x01, 0x01, (byte) 0xc2, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_01 = {(byte) 0x55, (byte) 0x55, 0x01, 0x01, 0x01, 0x01, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_02 = {(byte) 0x55, (byte) 0x55, 0x02, 0x01, 0x01, 0x02, (byte) 0xaa, (byte) 0xaa};
  /**
   * Differs from COMMAND_02 only in its fifth and sixth bytes; COMMAND_04_ZERO and COMMAND_E4_ZERO
   * differ from COMMAND_04 and COMMAND_E4 in the same two positions.
   */
  public  static final byte[] COMMAND_02_ZERO = {(byte) 0x55, (byte) 0x55, 0x02, 0x01, 0x00, 0x03, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_03 = {(byte) 0x55, (byte) 0x55, 0x03, 0x01, 0x01, 0x03, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_04 = {(byte) 0x55, (byte) 0x55, 0x04, 0x01, 0x01, 0x04, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_04_ZERO = {(byte) 0x55, (byte) 0x55, 0x04, 0x01, 0x00, 0x05, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_14 = {(byte) 0x55, (byte) 0x55, 0x14, 0x01, 0x01, 0x14, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_E4 = {(byte) 0x55, (byte) 0x55, (byte) 0xe4, 0x01, 0x01, (byte) 0xe4, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_E4_ZERO = {(byte) 0x55, (byte) 0x55, (byte) 0xe4, 0x01, 0x00, (byte) 0xe5, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_F4 = {(byte) 0x55, (byte) 0x55, (byte) 0xf4, 0x01, 0x01, (byte) 0xf4, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_31 = {(byte) 0x55, (byte) 0x55, 0x31, 0x01, 0x01, 0x31, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_32 = {(byte) 0x55, (byte) 0x55, 0x32, 0x01, 0x01, 0x32, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_33 = {(byte) 0x55, (byte) 0x55, 0x33, 0x01, 0x01, 0x33, (byte) 0xaa, (byte) 0xaa};
  /**
   * COMMAND_36, COMMAND_37, COMMAND_38, COMMAND_9D, COMMAND_50, COMMAND_61, COMMAND_DA and
   * COMMAND_D0 get no letter alias below, so code must use these numbered names to reach them.
   */
  public  static final byte[] COMMAND_36 = {(byte) 0x55, (byte) 0x55, 0x36, 0x01, 0x01, 0x36, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_37 = {(byte) 0x55, (byte) 0x55, 0x37, 0x01, 0x01, 0x37, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_38 = {(byte) 0x55, (byte) 0x55, 0x38, 0x01, 0x01, 0x38, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_9D = {(byte) 0x55, (byte) 0x55, (byte) 0x9d, 0, 0, 0x01, 0x01, (byte) 0x9d, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_50 = {(byte) 0x55, (byte) 0x55, 0x50, 0x01, 0x01, 0x50, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_61 = {(byte) 0x55, (byte) 0x55, 0x61, 0x01, 0x01, 0x61, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_DA = {(byte) 0x55, (byte) 0x55, (byte) 0xda, 0x01, 0x01, (byte) 0xda, (byte) 0xaa, (byte) 0xaa};
  public  static final byte[] COMMAND_D0 = {(byte) 0x55, (byte) 0x55, (byte) 0xd0, 0x01, 0x01, (byte) 0xd0, (byte) 0xaa, (byte) 0xaa};

  /*
   * The frames by role, in file order: each reply's code is its request's code + 1.
   */
  /** Link check request, and its reply. */
  public  static final byte[] COMMAND_A = COMMAND_C1;
  /**
   * Because the aliases share arrays, writing into an element of COMMAND_B also changes
   * COMMAND_C2, and the other way round.
   */
  public  static final byte[] COMMAND_B = COMMAND_C2;
  /** Online check request; online, and not ready replies. */
  public  static final byte[] COMMAND_C = COMMAND_01;
  public  static final byte[] COMMAND_D = COMMAND_02;
  public  static final byte[] COMMAND_E = COMMAND_02_ZERO;
  /** Ready-to-print check request; ready, and busy (ask again) replies. */
  public  static final byte[] COMMAND_F = COMMAND_03;
  public  static final byte[] COMMAND_G = COMMAND_04;
  public  static final byte[] COMMAND_H = COMMAND_04_ZERO;
  /** Reply to the print command (0x13). */
  public  static final byte[] COMMAND_I = COMMAND_14;
  /** Replies to the end check (0xE3): done, and still printing. */
  public  static final byte[] COMMAND_J = COMMAND_E4;
  public  static final byte[] COMMAND_K = COMMAND_E4_ZERO;
  /** Reply to the self test (0xF3). */
  public  static final byte[] COMMAND_L = COMMAND_F4;
  /** Replies to the density, speed and paper type settings (0x30, 0x31, 0x32). */
  public  static final byte[] COMMAND_M = COMMAND_31;
  public  static final byte[] COMMAND_N = COMMAND_32;
  public  static final byte[] COMMAND_O = COMMAND_33;
}

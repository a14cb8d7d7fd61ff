package billing;

/**
 * Stand-in for the operator's SMS billing service (not part of the game). It sends nothing and
 * answers every charge as unpaid; a test may switch it to paid with setPaid.
 */
public final class SmsBilling {
  private static boolean paid;

  private SmsBilling() {
  }

  /**
   * Test hook: what charge answers from now on.
   */
  public static void setPaid(boolean paid) {
    SmsBilling.paid = paid;
  }

  /**
   * Asks the operator to charge the SMS code; true only when paid.
   */
  public static boolean charge(String code) {
    return paid;
  }
}

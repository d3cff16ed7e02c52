package com.telrorix.shield.downloads.entity;

/**
 * A custom {@link Exception} for DiceShield.
 *
 */
public class DiceShieldError extends Exception {

  /**
   * String codes instead of an enum let callers compare codes received as plain strings.
   */
  public interface DiceShieldCode {
    String GENERAL = "general";
    String MEDIA_INFO_ERROR = "mediaInfoError";
    String ACCESS_CHECK_ERROR = "accessCheckError";
    String MISSING_API_PARAMS = "missingApiParams";
    String INVALID_URL = "invalidUrl";
    String TOKEN_EXPIRED = "tokenExpired";
    String INVALID_ACTION_TOKEN = "invalidActionToken";
    String DOWNLOAD_DOES_NOT_EXIST = "downloadDoesNotExist";
    String DOWNLOAD_ALREADY_EXIST = "downloadAlreadyExist";
    String DOWNLOAD_IS_BEING_PROCESSED = "downloadIsBeingProcessed";
    String UNABLE_TO_STORE_LICENSE = "unableToStoreLicense";
    String UNABLE_TO_STORE_IMAGE = "unableToStoreImage";
    String DELETE_ERROR = "deleteError";
    String DOWNLOADS_ON_PAUSE = "downloadsOnPause";
    String DELETE_OFFLINE_ERROR = "deleteOfflineError";
    String MISSING_AUTH_TOKEN = "missingAuthToken";
  }

  private final String code;

  public DiceShieldError(String code, String message) {
    super(message);
    this.code = code;
  }

  public DiceShieldError(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public DiceShieldError(String code, Throwable cause) {
    super(cause);
    this.code = code;
  }

  /**
   * Errors created with only a message or only a cause get the GENERAL code.
   */
  public DiceShieldError(String message) {
    this(DiceShieldCode.GENERAL, message);
  }

  public DiceShieldError(Throwable cause) {
    this(DiceShieldCode.GENERAL, cause);
  }

  public String getCode() {
    return code;
  }

  /**
   * Check whether the given error is instance of {@link DiceShieldError} and has one of the given codes
   *
   * @param error Any {@link Throwable}
   * @param codes {@link String} An array of error codes
   */
  public static boolean isOfCodes(Throwable error, String... codes) {
    // Non-DiceShieldError throwables never match, even when the list of codes is empty.
    if (error instanceof DiceShieldError) {
      for (String code : codes) {
        // Calling equals on the requested code lets an error with a null code simply fail to
        // match. A null entry in codes would throw NullPointerException.
        if (code.equals(((DiceShieldError) error).getCode())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Return the {@link DiceShieldError} code for the given {@link Throwable}
   *
   * @param error Any {@link Throwable}
   */
  public static String code(Throwable error) {
    // Returns null for any other throwable, which is different from GENERAL.
    if (error instanceof DiceShieldError) {
      return ((DiceShieldError) error).getCode();
    }
    return null;
  }
}

package encrypt;

/** Encrypts a batch before it is sent. */
public interface Encryptor {
    byte[] encrypt(byte[] data) throws Exception;
}

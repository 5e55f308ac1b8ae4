package app.core.shared.ui;

/**
 * Checks Brazilian identity documents.
 */
public class DocumentValidator {

    /**
     * Whether the text is a valid CPF: 11 digits whose last two are the check digits of the first
     * nine (modulo 11 with weights 10..2, then 11..2). Eleven equal digits pass the check digits
     * but are no CPF.
     */
    public static boolean isValidCpf(String cpf) {
        if (cpf == null || !cpf.matches("\\d{11}") || cpf.matches("(\\d)\\1{10}")) {
            return false;
        }
        return checkDigit(cpf, 9) == cpf.charAt(9) - '0' && checkDigit(cpf, 10) == cpf.charAt(10) - '0';
    }

    /** The check digit of the first count digits. */
    private static int checkDigit(String cpf, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (cpf.charAt(i) - '0') * (count + 1 - i);
        }
        int rest = sum % 11;
        return rest < 2 ? 0 : 11 - rest;
    }
}

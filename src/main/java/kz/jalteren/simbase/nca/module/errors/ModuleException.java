/*
 * Checked exception that carries only a message and no cause.
 */
package kz.jalteren.simbase.nca.module.errors;

public class ModuleException extends Exception {
    public ModuleException(String message) {
        super(message);
    }
}

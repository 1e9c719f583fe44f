// Stand-in for the vendor's Bluetooth-mesh library (com.csr.mesh), which no registry serves.
// Here: the checked exception that MeshService.associateDevice declares; the stand-in never throws it.
package com.csr.mesh;

public class AssociationFailedException extends Exception {
    public AssociationFailedException(String message) {
        super(message);
    }
}

package fr.selnora.atelier

// guideVaultCreation generates the vault key unless one already exists.
suspend fun guideVaultCreation(vault: Vault) {
    // Repeated calls keep an existing key rather than replacing it.
    if (!vault.hasKey()) vault.generate()
}

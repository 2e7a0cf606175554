package fr.selnora.atelier

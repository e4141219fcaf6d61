package com.calvato.android;

// Fitxer adjunt (PDF) d'un producte, amb el seu titol: la mateixa vista web
public class VistaWeb_PDF extends VistaWeb {
}

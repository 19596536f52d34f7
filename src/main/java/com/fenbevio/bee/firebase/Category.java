package com.fenbevio.bee.firebase;

/** A buzz as it stands under Usuarios/<receptor>/<sender>: the database fills the fields by their names. */
public class Category {

    private String Usuario;
    private String Fecha;
    private Long Puntos;
    private long vlistener;
    private String zbMensaje;

    public String getUsuario() {
        return Usuario;
    }

    public String getFecha() {
        return Fecha;
    }

    public Long getPuntos() {
        return Puntos;
    }

    public void setPuntos(Long puntos) {
        Puntos = puntos;
    }

    public long getvlistener() {
        return vlistener;
    }

    public String getZbMensaje() {
        return zbMensaje;
    }
}

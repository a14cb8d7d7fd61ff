package jdev;
final class StatusPanel extends BasePage { StatusPanel(GameCanvas g){super(g);} void paint(javax.microedition.lcdui.Graphics g){} void handleKey(int k,int a){} }

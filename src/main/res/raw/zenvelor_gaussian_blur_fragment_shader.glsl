precision mediump float;
uniform sampler2D uTexture;
varying vec2 blurCoordinates[5];
void main() {
    lowp vec4 sum = vec4(0.0);
    sum += texture2D(uTexture, blurCoordinates[0]) * 0.204164;
    sum += texture2D(uTexture, blurCoordinates[1]) * 0.304005;
    sum += texture2D(uTexture, blurCoordinates[2]) * 0.304005;
    sum += texture2D(uTexture, blurCoordinates[3]) * 0.093913;
    sum += texture2D(uTexture, blurCoordinates[4]) * 0.093913;
    gl_FragColor = sum;
}

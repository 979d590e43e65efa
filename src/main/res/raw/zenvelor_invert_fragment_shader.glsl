precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D uTexture;
void main() {
    vec4 color = texture2D(uTexture, vTextureCoord);
    gl_FragColor = vec4(vec3(1.0) - color.rgb, color.a);
}

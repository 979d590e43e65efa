precision mediump float;
varying vec2 vTextureCoord1;
varying vec2 vTextureCoord2;
varying vec2 vTextureCoord3;
uniform sampler2D uTexture1;
uniform sampler2D uTexture2;
uniform sampler2D uTexture3;
uniform float uSmoothDegree;
void main() {
    vec4 bilateral = texture2D(uTexture1, vTextureCoord1);
    vec4 edge = texture2D(uTexture2, vTextureCoord2);
    vec4 origin = texture2D(uTexture3, vTextureCoord3);
    vec4 smoothColor;
    float r = origin.r;
    float g = origin.g;
    float b = origin.b;
    if (edge.r < 0.2 && r > 0.3725 && g > 0.1568 && b > 0.0784 && r > b && (max(max(r, g), b) - min(min(r, g), b)) > 0.0588 && abs(r - g) > 0.0588) {
        smoothColor = (1.0 - uSmoothDegree) * (origin - bilateral) + bilateral;
    } else {
        smoothColor = origin;
    }
    smoothColor.r = log(1.0 + 0.2 * smoothColor.r) / log(1.2);
    smoothColor.g = log(1.0 + 0.2 * smoothColor.g) / log(1.2);
    smoothColor.b = log(1.0 + 0.2 * smoothColor.b) / log(1.2);
    gl_FragColor = smoothColor;
}

precision mediump float;
uniform sampler2D uTexture;
uniform float distanceNormalizationFactor;
varying vec2 textureCoordinate;
varying vec2 blurCoordinates[9];
void main() {
    vec4 central = texture2D(uTexture, blurCoordinates[4]);
    float gaussianWeightTotal = 0.18;
    vec4 sum = central * 0.18;
    float weights[9];
    weights[0] = 0.05; weights[1] = 0.09; weights[2] = 0.12; weights[3] = 0.15; weights[4] = 0.18;
    weights[5] = 0.15; weights[6] = 0.12; weights[7] = 0.09; weights[8] = 0.05;
    for (int i = 0; i < 9; i++) {
        if (i == 4) {
            continue;
        }
        vec4 sampleColor = texture2D(uTexture, blurCoordinates[i]);
        float distanceFromCentralColor = min(distance(central, sampleColor) * distanceNormalizationFactor, 1.0);
        float gaussianWeight = weights[i] * (1.0 - distanceFromCentralColor);
        gaussianWeightTotal += gaussianWeight;
        sum += sampleColor * gaussianWeight;
    }
    gl_FragColor = sum / gaussianWeightTotal;
}
